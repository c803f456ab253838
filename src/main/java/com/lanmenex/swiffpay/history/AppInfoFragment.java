/*
 * Builds the info screen's view and fills its two text fields. The release label is read from the
 * bundled asset version.properties, and the app version is the version name from the installed
 * package's metadata. The two reads are independent: a failure in either is printed, and the view
 * is still returned.
 */
package com.lanmenex.swiffpay.history;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AppInfoFragment extends android.support.v4.app.i
{

	TextView appVersionText;
	TextView releaseVersionText;

	@Override
	public final View a(LayoutInflater inflater, ViewGroup container)
	{

		View view = inflater.inflate(R.layout.info, container, false);

		appVersionText = (TextView) view.findViewById(R.id.app_version);
		releaseVersionText = (TextView) view.findViewById(R.id.release_version);

		AssetManager assetManager = j().getAssets();
		Properties prop = new Properties();
		InputStream in = null;
		try
		{
			in = assetManager.open("version.properties");
			prop.load(in);
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Properties returns null here when the key is absent or the load failed.
		String releaseVer = prop.getProperty("release");
		releaseVersionText.setText(releaseVer);

		// Stays empty when the package lookup throws.
		String versionName = "";
		try
		{
			PackageInfo pInfo = i().getPackageManager().getPackageInfo(i().getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		appVersionText.setText(versionName);

		return view;
	}
}
