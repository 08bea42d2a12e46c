/*
 * Constant ids and the policy address read by the ad managers and the privacy-policy screen.
 */
package unnamed;

/**
 * Developer and ad settings (placeholders).
 */
public class AppConfig {
    public static final String developerId = "YOUR_DEVELOPER_ID";
    public static final String privacyPolicyUrl = "https://example.com/privacy-policy";
    public static final String bannerPlacementId = "YOUR_BANNER_PLACEMENT_ID";
    public static final String interstitialPlacementId = "YOUR_INTERSTITIAL_PLACEMENT_ID";
}
