// Stand-in for afinal's AjaxCallBack: the result callbacks of FinalHttp, all called on the main thread.
package net.tsz.afinal.http;

public class AjaxCallBack<T> {
    public void onStart() {
    }

    /** count = total bytes, current = bytes done so far. */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
