// Stands in for the app's backend: the social funcs (filled in by their developer).
package stubserver;

final class SocialFuncs {
    private SocialFuncs() {}

    /** Called once by StubServer.start(): StubServer.register("<func>", req -> ...) for each func of this domain. */
    static void register() {
    }
}
