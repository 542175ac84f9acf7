package app.barcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Writer;

import org.junit.Test;

public class Pdf417ReaderTest {
    @Test
    public void decodesSymbolDrawnByZxingWriter() throws Exception {
        BitMatrix symbol = new PDF417Writer().encode("KTP 3174012345670001", BarcodeFormat.PDF_417, 400, 160);
        int[] pixels = new int[symbol.getWidth() * symbol.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = symbol.get(i % symbol.getWidth(), i / symbol.getWidth()) ? 0xFF000000 : 0xFFFFFFFF;
        }
        Result result = new Pdf417Reader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(symbol.getWidth(), symbol.getHeight(), pixels))));

        assertEquals("KTP 3174012345670001", result.getText());
        assertEquals(BarcodeFormat.PDF_417, result.getBarcodeFormat());
    }
}
