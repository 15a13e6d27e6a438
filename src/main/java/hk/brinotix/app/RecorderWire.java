/*
 * Command channel contract: connect, send text or bytes, close, check openness.
 */
package hk.brinotix.app;

/** Transport-independent recorder command channel. */
interface RecorderWire {
    void connect();
    void send(String text);
    void send(byte[] bytes);
    void close();
    boolean isOpen();
}
