/*
 * A one-method callback through which code hands on a true or false outcome.
 */
package belsavo.belsavo;

public interface BooleanHandler {
    void handle(boolean status);
}
