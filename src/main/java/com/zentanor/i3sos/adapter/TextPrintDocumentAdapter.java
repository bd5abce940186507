/*
 * Renders the text of a TextContainer into a PDF for the Android print framework. onLayout picks a
 * page count from the paper height, opens a new PrintedPdfDocument for the chosen attributes and
 * reports the count. onWrite then draws each requested page, writes the PDF to the given
 * descriptor and closes the document. pdfDocument and pageCount are shared between the two
 * callbacks, so onWrite relies on a layout having run first. Every page shows the same text,
 * centred in the lower half of the page.
 */
package com.zentanor.i3sos.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.zentanor.i3sos.util.TextContainer;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sub-class of {@link PrintDocumentAdapter} that prints text page
 */
public class TextPrintDocumentAdapter extends PrintDocumentAdapter {

    private TextContainer textContainer;
    private PrintedPdfDocument pdfDocument;
    /**
     * Page count from the most recent layout; it starts at 0, so the first layout always reports a
     * change.
     */
    private int pageCount;
    private Context context;

    public TextPrintDocumentAdapter(TextContainer container, Context context) {
        textContainer = container;
        this.context = context;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle metadata) {

        // Reports cancellation; the layout below then skips onLayoutFinished.
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                callback.onLayoutCancelled();
            }
        });

        // Threshold in thousandths of an inch: paper 8500 mils tall gets 2 pages, while paper
        // 11000 mils tall gets 1.
        final int HEIGHTMILS = 10000;
        int newPageCount = newAttributes.getMediaSize().getHeightMils() < HEIGHTMILS ? 2 : 1;

        // A fresh document is made on every layout, closing and replacing any from an earlier
        // layout that was never written.
        if (pdfDocument != null) {
            pdfDocument.close();
        }
        pdfDocument = new PrintedPdfDocument(context, newAttributes);
        // Tells the framework whether it must ask for pages again; only the count is compared, so
        // a new paper size with the same count reports no change.
        boolean layoutChanged = newPageCount != pageCount;
        pageCount = newPageCount;

        PrintDocumentInfo info =
                new PrintDocumentInfo.Builder("print_output.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pageCount)
                        .build();

        // Checked only after the document is built, so a cancelled layout leaves pdfDocument open
        // until the next layout or write closes it.
        if (cancellationSignal.isCanceled()) {
            return;
        }
        callback.onLayoutFinished(info, layoutChanged);
    }

    @Override
    public void onWrite(PageRange[] pageRanges,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {

        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                // The loop below closes the document once it sees the cancellation.
                callback.onWriteCancelled();
            }
        });

        // Put the content on the pages of the adapter.
        for (int i = 0; i < pageCount; i++) {
            // Cancellation is checked once per page; the document is closed and cleared so no
            // later write reuses a half-filled one.
            if (cancellationSignal.isCanceled()) {
                pdfDocument.close();
                pdfDocument = null;
                return;
            }
            // Page indices are zero-based; a page outside every range is left out of the PDF
            // entirely, not drawn blank.
            if (pageRangesContainPage(i, pageRanges)) {
                PdfDocument.Page page = pdfDocument.startPage(i);

                // draw the page
                Canvas canvas = page.getCanvas();
                drawPage(i, canvas);
                pdfDocument.finishPage(page);
            }
        }

        // The finally block closes the document after both success and failure, so each layout's
        // document is written at most once.
        try {
            pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            pdfDocument.close();
            pdfDocument = null;
        }

        // Reached only when writeTo succeeded; the requested ranges are reported back as the ones
        // written.
        callback.onWriteFinished(pageRanges);
    }

    /**
     * Utility method to see if specific page is contained within page range.
     */
    private boolean pageRangesContainPage(int pageNumber, PageRange[] ranges) {
        // Both ends of a range are inclusive, so page 3 lies in 2..3 and in 3..3; an empty array
        // contains no page.
        boolean contained = false;

        for (PageRange range : ranges) {
            if (pageNumber >= range.getStart() && pageNumber <= range.getEnd()) {
                contained = true;
                break;
            }
        }
        return contained;
    }

    /**
     * Draw the given page of the document onto the canvas.
     */
    private void drawPage(int pageNumber, Canvas canvas) {
        // The text box is the lower half of the page, inset by 10 on each side; on a 612 by 792
        // canvas it runs from (10, 406) to (602, 782).
        int padding = 10;

        // bound of the text rectangle
        Rect textRect = new Rect(padding, canvas.getHeight() / 2 + padding,
                canvas.getWidth() - padding, canvas.getHeight() - padding);

        drawText(textContainer.getText(), canvas, textRect);
    }

    /**
     * Lines wrap at the rect's width and are centred within it; only left, top and width are used,
     * so long text can run past rect.bottom.
     */
    private void drawText(String text, Canvas canvas, Rect rect) {
        TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);

        StaticLayout textLayout = new StaticLayout(text, paint, rect.width(),
                Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);

        // save and restore undo the translation, so later drawing on this canvas starts from the
        // page origin again.
        canvas.save();
        canvas.translate(rect.left, rect.top);
        textLayout.draw(canvas);
        canvas.restore();
    }
}
