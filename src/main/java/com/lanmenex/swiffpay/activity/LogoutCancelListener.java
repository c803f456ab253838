/*
 * Cancel handler for the logout prompt that showSection opens: it puts the drawer adapter's
 * selection and checked row back on Main.selectedSection, which LOGOUT left unchanged.
 */
package com.lanmenex.swiffpay.activity;

import android.content.DialogInterface;

final class LogoutCancelListener implements DialogInterface.OnClickListener {
    final Main main;


    LogoutCancelListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Restore the previously selected menu entry
        this.main.menuAdapter.setSelectedItem(this.main.selectedSection);
        this.main.drawerList.setItemChecked(this.main.selectedSection.code,
                true);

    }
}
