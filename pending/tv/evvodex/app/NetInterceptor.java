package tv.evvodex.app;

import i4.p_2;
import i4.q_2;
import i4.y_2;

public final class NetInterceptor implements q_2 {
    @Override // i4.q_2
    public final y_2 intercept(p_2 chain) {
        // The chain is cast to n4.f_2. Any other p_2 implementation throws ClassCastException.
        return Net.interceptRetry503((n4.f_2) chain);
    }
}
