/*
 * Handles files dropped onto a component: it accepts the drop, reads the data as a file list, adds
 * each dropped file whose name ends in .txt to the shared PDF4Eink.inputModel, and then reports
 * the drop as complete, or as failed when the data cannot be read as a file list.
 */
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent

class Drop extends DropTargetAdapter {
    void drop(final DropTargetDropEvent e) {
        try {
            // The drop is accepted before the transferable is read, because AWT gives access to
            // drop data only after acceptance.
            e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE)
            def data = e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)
            if (data instanceof List) {
                // only dropped .txt files are added to the input list
                for (entry in data) {
                    // The match is case-sensitive, so "notes.TXT" is skipped, as is any entry that
                    // is not a File.
                    if (entry instanceof File && entry.getName().endsWith('.txt')) {
                        PDF4Eink.inputModel.addElement(entry)
                    }
                }
            }
            e.dropComplete(true)
        } catch (Exception ex) {
            ex.printStackTrace()
            e.dropComplete(false)
        }
    }
}
