/*
 * Stand-in for the kd.bos platform: a business error; its message is the ErrorCode's message.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
    }
}
