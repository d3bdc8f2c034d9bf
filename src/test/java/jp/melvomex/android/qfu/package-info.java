/** TLS to the stand-in server inside the sandbox goes through the JDK, not Conscrypt. */
@ConscryptMode(ConscryptMode.Mode.OFF)
package jp.melvomex.android.qfu;

import org.robolectric.annotation.ConscryptMode;
