package com.syleria.app;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

public class BackgroundWebView extends WebView {

    public BackgroundWebView(Context context) {
        super(context);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Ignorem el canvi de visibilitat de la finestra: sempre "visible".
        super.onWindowVisibilityChanged(View.VISIBLE);
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(View.SCREEN_STATE_ON);
    }

    @Override
    public void dispatchWindowVisibilityChanged(int visibility) {
        super.dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assegura que els timers JS continuïn en marxa
        resumeTimers();
    }

    @Override
    public void onPause() {
        // No-op per evitar pausar JS/timers en segon pla
    }
}
