/*
 * Holds one button of the closed screen as a fixed value: all seven texts are set once by the
 * constructor and afterwards only read through the getters.
 */
package com.drasario.models;

/**
 * One action on the closed screen. type is "download" (open url), "transfer" (open url if the app
 * appId is installed, else offer fallbackUrl) or "uninstall".
 */
public class ClosedButtonModel {
    private String buttonText;
    private String type;
    private String url;
    private String appId;
    private String fallbackUrl;
    private String fallbackUrlWarningMessage;
    private String fallbackUrlWarningButtonText;

    /**
     * Values are stored as given with no checks, so any getter can return null when null was
     * passed.
     */
    public ClosedButtonModel(String buttonText, String type, String url, String appId, String fallbackUrl,
                             String fallbackUrlWarningMessage, String fallbackUrlWarningButtonText) {
        this.buttonText = buttonText;
        this.type = type;
        this.url = url;
        this.appId = appId;
        this.fallbackUrl = fallbackUrl;
        this.fallbackUrlWarningMessage = fallbackUrlWarningMessage;
        this.fallbackUrlWarningButtonText = fallbackUrlWarningButtonText;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getAppId() {
        return appId;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public String getFallbackUrlWarningMessage() {
        return fallbackUrlWarningMessage;
    }

    public String getFallbackUrlWarningButtonText() {
        return fallbackUrlWarningButtonText;
    }
}
