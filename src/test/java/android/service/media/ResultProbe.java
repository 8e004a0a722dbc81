package android.service.media;

/**
 * Test access to MediaBrowserService.Result, whose constructor and result callback are
 * package-private: it keeps what the service sends.
 */
public class ResultProbe<T> extends MediaBrowserService.Result<T> {
    public T value;

    public ResultProbe(MediaBrowserService service) {
        service.super("test");
    }

    @Override
    void onResultSent(T result, int flags) {
        value = result;
    }
}
