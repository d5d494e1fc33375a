/*
 * Declares paired show and hide calls for the loading, has-more, empty and error indicators,
 * leaving their look to implementations.
 */
package app.securityapp.securityapp.tips;

/**
 * <pre>
 *     desc   : 基础的tips抽象类
 * </pre>
 */
public interface TipsHelper {

    void showLoading(boolean isFirstPage);

    void hideLoading();

    void showHasMore();

    void hideHasMore();

    void showEmpty();

    void hideEmpty();

    void showError(boolean isFirstPage, Throwable e);

    void hideError();
}
