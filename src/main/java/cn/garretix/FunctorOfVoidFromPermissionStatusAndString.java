package cn.garretix;

/**
 * Called back by the engine with a status code and a message.
 */
public interface FunctorOfVoidFromPermissionStatusAndString {
    void invoke(int status, String message);
}
