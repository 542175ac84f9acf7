package app.barcode;

import b5.d_2;
import b5.f_2;
import b5.j_2;
import b5.l_2;
import b5.n_2;
import b5.o_2;
import b5.p_2;

import f5.e_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * PDF417 reader. The single-result call returns only the first symbol found.
 */
public final class Pdf417Reader implements l_2 {
    public Pdf417Reader() {
    }

    @Override
    public n_2 a(b5.c_2 image, Map hints) throws d_2, f_2, j_2 {
        n_2[] results = decodeRows(image, hints, false);
        // Having no symbols, or an empty first slot, throws instead of returning null.
        if(results == null || results.length == 0 || results[0] == null) {
            throw j_2.a();
        } else {
            n_2 firstResult = results[0];
            return firstResult;
        }
    }

    @Override
    public void b() {
    }

    private static n_2[] decodeRows(b5.c_2 image, Map hints, boolean multi) throws d_2, f_2, j_2 {
        ArrayList results = new ArrayList();
        // Every point set the detector reports becomes one result. The multi flag is passed to the
        // detector.
        u5.b_2 detectorResult = u5.a_2.c(image, hints, multi);
        List pointSets = detectorResult.b();
        Iterator iterator = pointSets.iterator();

        while(iterator.hasNext()) {
            p_2[] points = (p_2[])iterator.next();
            // Points 4 to 7 go to the decoder. All eight points feed the width bounds.
            e_2 decoderResult = s5.j_2.i(detectorResult.a(), points[4], points[5], points[6], points[7], minWidth(points), maxWidth(points));
            n_2 resultu = new n_2(decoderResult.h(), decoderResult.e(), points, b5.a_2.PDF_417);
            resultu.h(o_2.ERROR_CORRECTION_LEVEL, decoderResult.b());
            ScanLineInfo pdf417ResultMetadata = (ScanLineInfo)decoderResult.d();
            if(pdf417ResultMetadata != null) {
                resultu.h(o_2.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
            }

            results.add(resultu);
        }

        return (n_2[])results.toArray(new n_2[results.size()]);
    }

    private static int maxWidth(p_2[] points){
        // Largest span over four point pairs. The 6-2 and 7-3 spans are scaled by 17/18, so a span
        // of 36 counts as 34.
        return Math.max(Math.max(spanBetween(points[0], points[4]), spanBetween(points[6], points[2]) * 17 / 18), Math.max(spanBetween(points[1], points[5]), spanBetween(points[7], points[3]) * 17 / 18));
    }

    private static int spanBetween(p_2 point, p_2 otherPoint) {
        // A missing point gives 0, which never exceeds a real span in the max.
        return point != null && otherPoint != null ? (int)Math.abs(point.c() - otherPoint.c()) : 0;
    }

    private static int minWidth(p_2[] points) {
        // Smallest span over the same four pairs, with the same 17/18 scaling.
        return Math.min(Math.min(spanOrMax(points[0], points[4]), spanOrMax(points[6], points[2]) * 17 / 18), Math.min(spanOrMax(points[1], points[5]), spanOrMax(points[7], points[3]) * 17 / 18));
    }

    private static int spanOrMax(p_2 point, p_2 otherPoint) {
        // A missing point yields Integer.MAX_VALUE in place of a span.
        return point != null && otherPoint != null ? (int)Math.abs(point.c() - otherPoint.c()) : 2147483647;
    }
}
