package zennevia.app;

/** The feed in the main screen's drawer. */
public class FeedFragment extends WebFragment {
    public static final String baseUrl = "https://m.facebook.com/";
}
