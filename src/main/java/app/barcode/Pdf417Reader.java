/*
 * Decodes PDF417 barcodes from a binary bitmap using ZXing's detector and scanning decoder. Both
 * decode overloads go through decodeRows with multi set to false, and the two-argument overload
 * returns the first result or throws NotFoundException. decodeRows takes each corner-point set the
 * detector reports and works out lower and upper codeword-width bounds from horizontal spans
 * between pairs of those points. It decodes the symbol with those bounds and wraps the text, raw
 * bytes and points in a Result with metadata. The class keeps no state, so reset has nothing to
 * clear.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import com.google.zxing.common.DecoderResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Pdf417Reader implements Reader {
    public Pdf417Reader() {
    }

    @Override
    public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map hints) throws ChecksumException, FormatException, NotFoundException {
        // With multi false the detector is asked for a single symbol, but only index 0 is returned
        // either way.
        Result[] results = decodeRows(image, hints, false);
        if(results == null || results.length == 0 || results[0] == null) {
            throw NotFoundException.getNotFoundInstance();
        } else {
            return results[0];
        }
    }

    @Override
    public void reset() {
    }

    private static Result[] decodeRows(BinaryBitmap image, Map hints, boolean multi) throws ChecksumException, FormatException, NotFoundException {
        ArrayList results = new ArrayList();
        PDF417DetectorResult detectorResult = Detector.detect(image, hints, multi);
        List pointSets = detectorResult.getPoints();
        Iterator iterator = pointSets.iterator();

        while(iterator.hasNext()) {
            ResultPoint[] points = (ResultPoint[])iterator.next();
            // The decoder gets the bits, the points at indexes 4 to 7 and the width bounds
            // computed from all eight points.
            DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5], points[6], points[7], minWidth(points), maxWidth(points));
            Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
            // The error-correction level is always attached; the PDF417 extra metadata only when
            // the decoder supplied some.
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
            PDF417ResultMetadata pdf417ResultMetadata = (PDF417ResultMetadata)decoderResult.getOther();
            if(pdf417ResultMetadata != null) {
                result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
            }

            results.add(result);
        }

        return (Result[])results.toArray(new Result[results.size()]);
    }

    private static int maxWidth(ResultPoint[] points){
        // This is the largest of four spans, where the second span of each pair is scaled by 17/18
        // with integer division; for spans 36, 54, 30 and 40 the result is max(max(36, 51),
        // max(30, 37)) = 51.
        return Math.max(Math.max(spanBetween(points[0], points[4]), spanBetween(points[6], points[2]) * 17 / 18), Math.max(spanBetween(points[1], points[5]), spanBetween(points[7], points[3]) * 17 / 18));
    }

    private static int spanBetween(ResultPoint point, ResultPoint otherPoint) {
        // A missing point gives 0, which can never raise the maximum.
        return point != null && otherPoint != null ? (int)Math.abs(point.getX() - otherPoint.getX()) : 0;
    }

    private static int minWidth(ResultPoint[] points) {
        // This mirrors maxWidth but takes the smallest of the four spans, with the same 17/18
        // scaling on the second span of each pair.
        return Math.min(Math.min(spanOrMax(points[0], points[4]), spanOrMax(points[6], points[2]) * 17 / 18), Math.min(spanOrMax(points[1], points[5]), spanOrMax(points[7], points[3]) * 17 / 18));
    }

    private static int spanOrMax(ResultPoint point, ResultPoint otherPoint) {
        // When either point is null, this returns Integer.MAX_VALUE instead of 0.
        return point != null && otherPoint != null ? (int)Math.abs(point.getX() - otherPoint.getX()) : Integer.MAX_VALUE;
    }
}
