package tv.evvodex.app;

import java.io.IOException;
import okhttp3.Interceptor;
import okhttp3.Response;

public final class NetInterceptor implements Interceptor {
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        // Retries GETs answered with 502/503/504/429 (Net.interceptRetry503).
        return Net.interceptRetry503(chain);
    }
}
