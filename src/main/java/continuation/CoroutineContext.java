package continuation;

// 类似于Map结构，可以利用get和Key定位到真正的Element。
public interface CoroutineContext
{
    // 集合元素的类型
    interface Element extends CoroutineContext
    {

    }

    // 用于定位Element的Key，就像Map中每个键值对都由key和value构成。
    interface Key
    {

    }

    // 根据Key得到其对应的Element
    Element get(Key key);

}
