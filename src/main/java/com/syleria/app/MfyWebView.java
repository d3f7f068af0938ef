package com.syleria.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.getcapacitor.CapacitorWebView;

public class MfyWebView extends CapacitorWebView {

    // Mentre és actiu (setDespert), la vista es comporta com si sempre fos visible.
    private static volatile boolean despert = false;

    public static void setDespert(boolean on) { despert = on; }

    public static boolean esDespert() { return despert; }

    public MfyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Mentre és despert, ignorem el canvi de visibilitat de la finestra: sempre "visible".
        super.onWindowVisibilityChanged(despert ? View.VISIBLE : visibility);
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(despert ? View.SCREEN_STATE_ON : screenState);
    }

    @Override
    public void dispatchWindowVisibilityChanged(int visibility) {
        super.dispatchWindowVisibilityChanged(despert ? View.VISIBLE : visibility);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assegura que els timers JS continuïn en marxa
        if (despert) resumeTimers();
    }

    @Override
    public void onPause() {
        // Mentre és despert, no-op per evitar pausar JS/timers en segon pla
        if (!despert) super.onPause();
    }
}
