package com.dortaro.moca;

/**
 * An action fired by an experience, as the app's ActionListener sees it.
 */
public interface MOCAAction {

    String getActionId();

    String getCampaignId();

    String getCaption();

    /**
     * The content's type varies, so callers must check it before casting.
     */
    Object getContent();

    String getBackgroundAlert();
}
