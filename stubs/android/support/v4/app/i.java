// Stand-in for the Android support library's Fragment (outside library; the app extends it under this
// obfuscated name, and as Fragment, which extends it): a platform Fragment whose real callbacks run
// the obfuscated ones the app overrides, each of which hands back on to the platform's own.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.c;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class i extends android.app.Fragment {
    /** root view made by a(LayoutInflater, ViewGroup) */
    public View S;
    /** tag the fragment was added with */
    public String J;
    /** lifecycle state: 5 while resumed */
    public int k_2;
    /** a fragment flag the app sets; nothing here reads it */
    public boolean M;

    /** getActivity() */
    public final c i() {
        return (c) getActivity();
    }

    /** getResources() */
    public final Resources j() {
        return getResources();
    }

    /** getString() */
    public final String a(int resId) {
        return getString(resId);
    }

    /** getLoaderManager() */
    public final x l_() {
        return new x(getLoaderManager());
    }

    /** startActivity */
    public final void a(Intent intent) {
        startActivity(intent);
    }

    /** startActivityForResult */
    public final void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onAttach(Activity activity) {
        a(activity);
    }

    public void a(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        a(savedInstanceState);
    }

    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        S = a(inflater, container);
        return S;
    }

    public View a(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        c(savedInstanceState);
    }

    public void c(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        k_2 = 5;
        g_();
    }

    public void g_() {
        super.onResume();
    }

    @Override
    public void onPause() {
        k_2 = 4;
        h_();
    }

    public void h_() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        d(outState);
    }

    public void d(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        d();
    }

    public void d() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    public void a(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        a(isVisibleToUser);
    }

    public void a(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
