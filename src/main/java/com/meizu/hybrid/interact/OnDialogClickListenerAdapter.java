package com.meizu.hybrid.interact;

import com.google.gson.JsonObject;

/**
 * Adds nothing to the page's dialog result: InteractHandler sends only the button's code.
 */
public abstract class OnDialogClickListenerAdapter implements InteractListenerAdapter.OnDialogClickListener {

    @Override
    public JsonObject onOkClicked() {
        return null;
    }

    @Override
    public JsonObject onCancelClicked() {
        return null;
    }

    @Override
    public JsonObject onNeutralClicked() {
        return null;
    }

    @Override
    public JsonObject onDismiss() {
        return null;
    }
}
