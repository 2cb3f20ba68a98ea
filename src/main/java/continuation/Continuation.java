/*
 * A resumable step of a coroutine, bound to the context it runs in.
 */
package continuation;

public interface Continuation
{

    // 当前Continuation绑定着的CoroutineContext
    CoroutineContext getContext();

    // 恢复执行协程，同时传入一个结果值
    void resumeWith(Object result);

}
