// Stands in for QRGen's Android module (net.glxn.qrgen:android), which Maven does not serve here.
// The served javase module makes the PNG; this class only gives it the Android package name.
package net.glxn.qrgen.android;

public class QRCode extends net.glxn.qrgen.javase.QRCode {

    protected QRCode(String text) {
        super(text);
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }
}
