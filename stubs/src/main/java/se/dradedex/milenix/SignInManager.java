/*
 * Stand-in for the album generator that loads Util: its sign-in service, which is not rebuilt.
 * Nobody is signed in; only a test's own call to setSignedIn changes that.
 */
package se.dradedex.milenix;

public class SignInManager {
    private static final SignInManager instance = new SignInManager();
    private boolean signedIn;

    public static SignInManager getInstance() {
        return instance;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
    }
}
