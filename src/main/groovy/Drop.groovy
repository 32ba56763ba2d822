/*
 * Handles files dropped onto a component: it accepts the drop, reads the data as a file list, adds
 * each dropped file whose name ends in .txt to the shared PDF4Eink.inputModel, and then reports
 * the drop as complete, or as failed when the data cannot be read as a file list.
 */
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetContext
import java.awt.dnd.DropTargetDropEvent

class Drop extends DropTargetAdapter {
    void drop(final DropTargetDropEvent e) {
        try {
            DropTargetContext context = e.getDropTargetContext()
            // The drop is accepted before the transferable is read, because AWT gives access to
            // drop data only after acceptance.
            e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE)
            Transferable t = e.getTransferable()
            def data = t.getTransferData(DataFlavor.javaFileListFlavor)
            if (data instanceof List) {
                List list = data
                // only dropped .txt files are added to the input list
                for (dataLine in list) {
                    // The match is case-sensitive, so "notes.TXT" is skipped, as is any entry that
                    // is not a File.
                    if (dataLine instanceof File && dataLine.getName().endsWith('.txt')) {
                        PDF4Eink.inputModel.addElement(dataLine)
                    }
                }
            }
            context.dropComplete(true)
        } catch (Exception ex) {
            ex.printStackTrace()
            e.dropComplete(false)
        }
    }
}
