/*
 * Runnable that copies the text of the first clip item from the system clipboard into the reader's
 * clipRef; it leaves the reference untouched when there is no clipboard service, no clip, no items
 * or no text.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;

/**
 * Reads the text of the primary clip into the reader's reference.
 */
class ClipboardReadTask implements Runnable {
    final ClipboardReader reader;

    ClipboardReadTask(ClipboardReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = reader.ctx.getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
            reader.clipRef.set(clip.getItemAt(0).getText().toString());
        }
    }
}
