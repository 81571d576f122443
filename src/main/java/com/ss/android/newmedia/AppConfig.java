/*
 * Holds only public static constants, a default page address and three channel lists; the private
 * constructor keeps anyone from creating an instance.
 */
package com.ss.android.newmedia;

/** Fixed app settings: the default uninstall-question page and the channels that get special treatment. */
public final class AppConfig {
    /** The page opened after an uninstall until the server names another (uninstall_question_url). */
    public static final String DEFAULT_UNINSTALL_URL = "http://i.service.example/uninstall/question/";

    /** Channels on which third-party libraries stay off. */
    public static final String[] EXCLUDED_BRANDS = {"google"};

    /** Channels whose store updates the app, so the app's own updater stays off. */
    public static final String[] UPDATE_BRANDS = {"google"};

    /** Channels that are never treated as Flyme builds. */
    public static final String[] FLYME_BRANDS = {"meizu"};

    /**
     * Never called, since the class only groups constants.
     */
    private AppConfig() {
    }
}
