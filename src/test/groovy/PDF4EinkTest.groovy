/*
 * One test for each job of the PDF4Eink window and of Txt2Pdf.main. The window is started from
 * PDF4Eink.main in the project root and worked through its components as a user would; the PDFs
 * that come out are read with iText. Jobs that end the program run in a child JVM in a copy of
 * the data files. The shipped savedStates.ini and config files are restored after each test.
 */
import com.lowagie.text.pdf.PdfName
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.SimpleBookmark
import com.lowagie.text.pdf.parser.PdfTextExtractor
import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.awt.Robot
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.event.InputEvent
import java.awt.event.MouseMotionListener
import java.util.concurrent.TimeUnit
import javax.swing.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import static org.junit.Assert.*

class PDF4EinkTest {
	// Maps savedStates.ini and every file in config to its bytes, read before each test so that
	// tearDown can write them back after tests that overwrite them.
	Map shipped
	// A fresh temporary directory for input texts, output PDFs and the child JVM's data copy;
	// tearDown deletes it.
	File work
	// Every window the test opens, so tearDown can dispose them. windows[0] is the frame found by
	// start, and the drag test adds its source frame at index 1.
	List windows = []
	// A flat list of the frame's components, gathered once in start; the lookups below search it,
	// so components added after start are not in it.
	List ui

	@Before void setUp() {
		shipped = ([new File('savedStates.ini')] + new File('config').listFiles().toList()).collectEntries { [it, it.bytes] }
		work = File.createTempDir()
		// inputModel is static and outlives each frame, so it is cleared before and after each
		// test to keep one test's inputs out of the next.
		PDF4Eink.inputModel.clear()
	}

	@After void tearDown() {
		// dispose does not fire windowClosing, so the test JVM is not ended
		SwingUtilities.invokeAndWait { windows*.dispose() }
		PDF4Eink.inputModel.clear()
		// Undoes writes by Save and by tests that seed savedStates.ini or a config file.
		shipped.each { file, bytes -> file.bytes = bytes }
		work.deleteDir()
	}

	// Depth-first with each parent before its children; a frame holding a panel with two buttons
	// gives [frame, panel, b1, b2]. The index-based lookups below depend on this order.
	static List all(Component c) { [c] + (c instanceof Container ? c.components.collectMany { all(it) } : []) }

	void start() {
		PDF4Eink.main()
		// Frames disposed by earlier tests are no longer displayable, and frames already in
		// windows are skipped, so this finds the frame main just opened.
		Frame window = Frame.frames.find { it.title == 'PDF4Eink' && it.displayable && !(it in windows) }
		windows << window
		ui = all(window)
	}

	// The toolbar's UI-language radios come before the text-format radios of the same text.
	List buttons(String text) { ui.findAll { it instanceof AbstractButton && it.text == text } }
	// Takes the first match in tree order, or null if no component has the text.
	AbstractButton button(String text) { buttons(text)[0] }
	// invokeAndWait returns only after doClick's listeners have returned on the event thread; the
	// tests read PDFs right after a click on that basis.
	void click(AbstractButton b) { edt { b.doClick() } }
	void edt(Closure c) { SwingUtilities.invokeAndWait(c) }
	// in layout order: width, height, leading, indent, margins top, left, right, bottom, font size
	List<JSpinner> spinners() { ui.findAll { it instanceof JSpinner } }
	// title, author, output path
	List<JTextField> fields() { ui.findAll { it.class == JTextField } }
	// inputs, configs, fonts
	List<JList> lists() { ui.findAll { it instanceof JList } }
	// The first combo box in the frame is the encoding box.
	JComboBox encodings() { ui.find { it instanceof JComboBox } }

	// Creates parent directories so that names such as 'in/book.txt' work.
	File text(String name, String content, String charset = 'ISO-8859-1') {
		File f = new File(work, name)
		f.parentFile.mkdirs()
		f.setText(content, charset)
		f
	}

	// Expects the PDF next to the input: the last three characters of the path are swapped for
	// 'pdf', so '/tmp/x/book.txt' gives '/tmp/x/book.pdf'. Callers must pass a name with a
	// three-letter extension.
	File convert(File input) {
		PDF4Eink.inputModel.addElement(input)
		click(button('Convert'))
		new File(input.path[0..-4] + 'pdf')
	}

	@Test void startShowsSavedStateConfigsFontsAndBundleLabels() {
		new File('savedStates.ini').text = "UIinCN=false\nselectedConfig=1\nTextinCN=true\nEncoding='UTF8'\nfilenameAsTitle=true\nconvertAll=true\npdfTitle=''\npdfAuthor=''"
		start()
		// lists()[1] holds the configs and lists()[2] the fonts; each model is compared as a plain
		// list.
		assertEquals([['kindle', 'sony505'], ['gkai00mp']], lists()[1, 2]*.model*.toArray()*.toList())
		assertEquals([1, 0, 90, 'UTF8'], [lists()[1].selectedIndex, lists()[2].selectedIndex, spinners()[0].value, encodings().selectedItem])
		// buttons('Chinese')[0] is the text-format radio and 'Chinese   ', with trailing spaces,
		// is the UI radio. The expected values mirror TextinCN, UIinCN, filenameAsTitle and
		// convertAll from the seeded state.
		assertEquals([true, false, true, true], [buttons('Chinese')[0], button('Chinese   '), button('File name as title'), button('Always convert all')]*.selected)
		assertTrue(ui.any { it instanceof JLabel && it.text == 'Drop .txt files here:' })
	}

	@Test void droppedTxtFilesJoinTheInputsAndOthersAreSkipped() {
		start()
		List files = [text('a.txt', 'a'), text('b.TXT', 'b'), text('c.pdf', 'c')]
		JLabel source = new JLabel('drag')
		// The drag source exports the three files as a file list, the same flavor a file manager
		// drop carries.
		source.transferHandler = new TransferHandler() {
			int getSourceActions(JComponent c) { COPY }
			Transferable createTransferable(JComponent c) {
				[getTransferDataFlavors: { [DataFlavor.javaFileListFlavor] as DataFlavor[] },
				 isDataFlavorSupported: { it == DataFlavor.javaFileListFlavor },
				 getTransferData: { files }] as Transferable
			}
		}
		source.addMouseMotionListener([mouseDragged: { e -> source.transferHandler.exportAsDrag(source, e, TransferHandler.COPY) }, mouseMoved: {}] as MouseMotionListener)
		// Added to windows so that tearDown disposes the source frame as well.
		windows << new JFrame('source')
		edt { windows[1].contentPane.add(source); windows[1].setBounds(900, 100, 200, 100); windows[1].visible = true }
		Robot robot = new Robot(autoDelay: 20)
		// Gives the new frame time to show before its screen position is read.
		sleep 1000
		def from = source.locationOnScreen, to = windows[0].locationOnScreen
		robot.mouseMove((int) from.x, (int) from.y)
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
		(1..30).each { i -> robot.mouseMove((int) (from.x + (to.x + 150 - from.x) * i / 30), (int) (from.y + (to.y + 150 - from.y) * i / 30)) }
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
		sleep 1500
		// Only a.txt may arrive, so both c.pdf and the upper-case b.TXT must be rejected.
		assertEquals([files[0]], PDF4Eink.inputModel.toArray() as List)
	}

	@Test void removeTakesOutTheSelectedInputs() {
		start()
		// The files are never created; the list holds only File objects.
		List files = (0..3).collect { new File(work, "$it" + '.txt') }
		files.each { PDF4Eink.inputModel.addElement(it) }
		edt { lists()[0].selectedIndices = [1, 3] as int[] }
		click(button('Remove'))
		// Removing indices 1 and 3 leaves entries 0 and 2 in order.
		assertEquals(files[0, 2], PDF4Eink.inputModel.toArray() as List)
	}

	@Test void pickingAConfigFillsTheWidgets() {
		// Seeds sony505, which is index 1 in the config list.
		new File('config/sony505.ini').text = 'w=100\nh=150\nleading=20\nindent=10\nselectedFontIndex=0\nmarginT=4\nmarginL=5\nmarginR=6\nmarginB=7\nfontsize=14\njustify=false'
		start()
		edt { lists()[1].selectedIndex = 1 }
		assertEquals([100, 150, 20, 10, 4, 5, 6, 7, 14, false], spinners()*.value + button('Justify').selected)
	}

	@Test void saveWritesTheWidgetsOverTheSelectedConfig() {
		start()
		edt { spinners()[0].value = 95; spinners()[4].value = 5; spinners()[8].value = 13 }
		click(button('Justify'))
		click(button('Save'))
		def saved = new ConfigSlurper().parse(new File('config/kindle.ini').text)
		// h was never set, so 122 is the value the height spinner held at start. justify is false
		// because the click turned it off.
		assertEquals([95, 122, 5, 13, false], [saved.w, saved.h, saved.marginT, saved.fontsize, saved.justify])
	}

	@Test void textFormatSwitchesEncodingAndFontEncodingAndTheEncodingBoxReadsTheInput() {
		start()
		click(buttons('Chinese')[0])
		assertEquals('GBK', encodings().selectedItem)
		edt { encodings().selectedItem = 'UTF8' }
		PdfReader pdf = new PdfReader(convert(text('cn.txt', '第一章 开始', 'UTF-8')).path)
		// Takes the first font in page 1's resources.
		def font = pdf.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT).with { getAsDict(keys[0]) }
		assertEquals(new PdfName('Identity-H'), font.get(PdfName.ENCODING))
		assertEquals('第一章 开始', new PdfTextExtractor(pdf).getTextFromPage(1).trim())
		// English is the text of both a UI radio and a text-format radio; by the order noted
		// above, index 1 is the text-format one.
		click(buttons('English')[1])
		assertEquals('ISO8859_1', encodings().selectedItem)
	}

	@Test void chosenOutputDirectoryGetsThePdfs() {
		start()
		File out = new File(work, 'out')
		out.mkdirs()
		// invokeLater is used because the modal chooser would block an invokeAndWait until closed.
		SwingUtilities.invokeLater { button('Output directory').doClick() }
		JFileChooser chooser = null
		// Polls for up to 50 × 100 ms = 5 s for a visible dialog holding a JFileChooser.
		for (int i = 0; i < 50 && !chooser; i++) {
			sleep 100
			chooser = Window.windows.findAll { it instanceof JDialog && it.visible }.collectMany { all(it) }.find { it instanceof JFileChooser }
		}
		edt { chooser.selectedFile = out; chooser.approveSelection() }
		// With an output directory set, no PDF is written beside the input.
		assertFalse(convert(text('in/book.txt', 'Text')).exists())
		assertTrue(new File(out, 'book.pdf').exists())
	}

	@Test void titleAndAuthorGoIntoTheMetadata() {
		start()
		edt { fields()[0].text = 'My Title'; fields()[1].text = 'Me' }
		File pdf = convert(text('book.txt', 'Text'))
		assertEquals(['My Title', 'Me'], new PdfReader(pdf.path).info.with { [it.Title, it.Author] })
		// Turning on file name as title clears the typed title; the input is still in the model,
		// so Convert writes it again.
		click(button('File name as title'))
		assertEquals('', fields()[0].text)
		click(button('Convert'))
		assertEquals('book', new PdfReader(pdf.path).info.Title)
	}

	@Test void convertWritesAPdfShapedByTheWidgets() {
		start()
		// Values go in spinner order: width 100, height 140, leading 14, indent 20, margins 4, 5,
		// 6, 7, font size 10.
		edt { [100, 140, 14, 20, 4, 5, 6, 7, 10].eachWithIndex { v, i -> spinners()[i].value = v } }
		PdfReader pdf = new PdfReader(convert(text('book.txt', '<bm>Chapter One\n   First paragraph, long enough to be wrapped over more than one line.')).path)
		// Page size in points at 72/25.4 per mm: 100 mm × 2.8346 = 283.46 and 140 mm gives 396.85.
		assertEquals('283.46x396.85', pdf.getPageSize(1).with { sprintf('%.2fx%.2f', width, height) })
		String content = new String(pdf.getPageContent(1), 'ISO-8859-1')
		// Checks for the font size, an indent and leading move of 20 and -14, word spacing, path
		// operators and the start of the paragraph in the content stream.
		[' 385.45 Td', '/F1 10 Tf', '20 -14 Td', ' Tw', ' m', ' l', '(First'].each { assertTrue(it, content.contains(it)) }
		// The <bm> line becomes the first bookmark.
		assertEquals('Chapter One', SimpleBookmark.getBookmark(pdf)[0].Title)
	}

	@Test void convertTakesTheSelectedInputsOrAllWithFileNamesAsTitles() {
		start()
		edt { fields()[0].text = 'Typed' }
		List inputs = ['a', 'b', 'c'].collect { text(it + '.txt', it) }
		inputs.each { PDF4Eink.inputModel.addElement(it) }
		edt { lists()[0].selectedIndices = [0, 2] as int[] }
		click(button('Convert'))
		List pdfs = inputs.collect { new File(it.path[0..-4] + 'pdf') }
		assertEquals([true, false, true], pdfs*.exists())
		// Titles come from the file names even though 'Typed' is in the title field.
		assertEquals(['a', 'c'], pdfs[0, 2].collect { new PdfReader(it.path).info.Title })
		click(button('Always convert all'))
		edt { lists()[0].clearSelection() }
		// With convert-all on and nothing selected, b is converted as well.
		click(button('Convert'))
		assertEquals('b', new PdfReader(pdfs[1].path).info.Title)
	}

	@Test void helpOpensTheHelpPageThroughTheDesktop() {
		// surefire points XDG_DATA_HOME at src/test/xdg, whose text/html handler writes the opened path here
		File opened = new File('target/opened.txt')
		opened.delete()
		start()
		click(button('Help'))
		// Polls for up to 10 s for the handler's file; the extra 200 ms lets it finish writing.
		for (int i = 0; i < 100 && !opened.exists(); i++) sleep 100
		sleep 200
		assertEquals(new File('help/help.cn.html').canonicalPath, opened.text.trim())
	}

	@Test void closingWritesTheStateWithBlankTitleAndAuthorAndEnds() {
		// runs in a new JVM, in a copy of the data files, since closing ends the program
		['savedStates.ini', 'config/kindle.ini', 'config/sony505.ini', 'TTFfonts/gkai00mp.ttf'].each { name ->
			new File(work, name).with { parentFile.mkdirs(); bytes = new File(name).bytes }
		}
		File states = new File(work, 'savedStates.ini')
		// Seeds 'Old' so that blank values in the result show that closing wrote the fields.
		states.text = states.text.replace("pdfTitle=''", "pdfTitle='Old'").replace("pdfAuthor=''", "pdfAuthor='Old'")
		// Runs a script through GroovyMain on this JVM's classpath with work as its working
		// directory. The script clicks both Chinese radios and convert-all, selects config 1, then
		// sends WINDOW_CLOSING.
		Process p = new ProcessBuilder(System.getProperty('java.home') + '/bin/java', '-cp', System.getProperty('java.class.path'), 'groovy.ui.GroovyMain', '-e', '''
			PDF4Eink.main()
			def f = java.awt.Frame.frames.find { it.title == 'PDF4Eink' }
			def all; all = { c -> [c] + (c instanceof java.awt.Container ? c.components.collectMany { all(it) } : []) }
			javax.swing.SwingUtilities.invokeAndWait {
				all(f).findAll { it instanceof javax.swing.AbstractButton && it.text in ['Chinese   ', 'Chinese', 'Always convert all'] }*.doClick()
				all(f).findAll { it instanceof javax.swing.JList }[1].selectedIndex = 1
				f.dispatchEvent(new java.awt.event.WindowEvent(f, java.awt.event.WindowEvent.WINDOW_CLOSING))
			}''').directory(work).redirectErrorStream(true).start()
		assertTrue(p.waitFor(60, TimeUnit.SECONDS))
		// The child's combined output is the failure message if the exit code is not 0.
		assertEquals(p.inputStream.text, 0, p.exitValue())
		def saved = new ConfigSlurper().parse(states.text)
		assertEquals(['', '', true, true, 'GBK', true, 1], [saved.pdfTitle, saved.pdfAuthor, saved.UIinCN, saved.TextinCN, saved.Encoding, saved.convertAll, saved.selectedConfig])
	}

	@Test void savedUiLanguageIsShownAtStart() {
		new File('savedStates.ini').text = new File('savedStates.ini').text.replace('UIinCN=false', 'UIinCN=true')
		start()
		assertTrue(button('Chinese   ').selected)
		// button returns null when no component has the text, so this shows that the frame carries
		// the escaped label.
		assertNotNull(button('\u79fb\u9664'))
	}

	@Test void txt2PdfMainConvertsItsInputWithSony505() {
		// Txt2Pdf.main takes no arguments; the test supplies its input at this fixed path and
		// expects the output at the paired .pdf path.
		File input = new File('f:\\c.txt'), output = new File('f:\\c.pdf')
		try {
			input.text = '<bm>Part One\nSome text.'
			Txt2Pdf.main()
			// At 72/25.4 points per mm, 255.12 × 340.16 is 90 × 120 mm.
			assertEquals('255.12x340.16', new PdfReader(output.path).getPageSize(1).with { sprintf('%.2fx%.2f', width, height) })
		} finally {
			// Both files are deleted even if main or the check fails.
			input.delete()
			output.delete()
		}
	}
}
