// Stands in for the app's backend: the house funcs (filled in by their developer).
package stubserver;

final class HouseFuncs {
    private HouseFuncs() {}

    /** Called once by StubServer.start(): StubServer.register("<func>", req -> ...) for each func of this domain. */
    static void register() {
    }
}
