// Stands in for the app's backend: the order funcs (filled in by their developer).
package stubserver;

final class OrderFuncs {
    private OrderFuncs() {}

    /** Called once by StubServer.start(): StubServer.register("<func>", req -> ...) for each func of this domain. */
    static void register() {
    }
}
