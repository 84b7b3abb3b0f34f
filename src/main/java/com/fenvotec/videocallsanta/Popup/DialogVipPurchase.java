/*
 * Shows the VIP purchase confirmation layout with a close button, and does nothing else.
 */
package com.fenvotec.videocallsanta.Popup;

import android.os.Bundle;

import com.fenvotec.videocallsanta.R;

/**
 * Confirms the VIP package after DialogVipPackage's purchase.
 */
public class DialogVipPurchase extends ClosablePopup {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPopup(R.layout.popup_vip_purchase, R.id.btn_vip_purchase_close);
    }
}
