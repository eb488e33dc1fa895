package io.repro.android.message;

import android.app.Activity;

import io.repro.android.message.model.InAppMessage;

/**
 * Stands for a control-group message, which shows nothing: it holds the activity like a shown message until closed.
 */
class ControlGroupDummyView implements CTAController.CTAView {
    private final CTAController mCTAController;

    ControlGroupDummyView(InAppMessage message, Activity activity) {
        mCTAController = new CTAController(this, message, activity);
        mCTAController.claimThisMessageShouldDisplay();
    }

    void close() {
        mCTAController.closeDialog(false);
    }

    @Override
    public void hide() {
    }
}
