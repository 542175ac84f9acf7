/*
 * A barcode scanner view that delivers one decoded result to a listener each time the camera is
 * started.
 */
package scanner;

import android.content.Context;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class BarcodeScannerView extends DecoratedBarcodeView implements BarcodeCallback {
    private BarcodeResultListener resultHandler;

    public BarcodeScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(BarcodeResultListener resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        // decodeSingle answers only one barcode, so startCamera must be called again to scan
        // another.
        decodeSingle(this);
        resume();
    }

    public void stopCamera() {
        pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // The result handler must be set before a scan completes, or this call fails.
        resultHandler.onBarcodeResult(result);
    }

    public interface BarcodeResultListener {
        void onBarcodeResult(BarcodeResult result);
    }
}
