/*
 * A context element looked up by one shared key, InterceptorKey.instance; the key's private
 * constructor stops other classes from creating more keys.
 */
package continuation;

// 拦截器，作为CoroutineContext中的一个Element
public interface ContinuationInterceptor extends CoroutineContext.Element
{

    // 此拦截器的key，用于从CoroutineContext中获取此拦截器
    final class InterceptorKey implements CoroutineContext.Key
    {
        static final InterceptorKey instance = new InterceptorKey();

        private InterceptorKey()
        {}
    }

    InterceptorKey interceptorKey = InterceptorKey.instance;

}
