/*
 * Builds the PDF4Eink window, which turns the text files in its input list into PDFs through
 * Txt2Pdf.process. At startup it reads window state from savedStates.ini, lists the parameter .ini
 * files in the config folder, and lists the .ttf fonts in TTFfonts. The parameter widgets mirror
 * paraConfig in both directions: picking a config loads it into the widgets, while Save and
 * Convert copy the widgets back through UI2para. On closing, IOConfig is written back to
 * savedStates.ini and the process exits.
 */
import java.awt.Desktop
import java.awt.dnd.DropTarget
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListModel
import javax.swing.JFileChooser
import javax.swing.ListSelectionModel
import javax.swing.WindowConstants
import groovy.swing.SwingBuilder
import net.miginfocom.swing.MigLayout

class PDF4Eink {
	
	/**
	 * Backing model of the inputs list, which the Remove and Convert buttons read and change.
	 */
	static inputModel = new DefaultListModel()

	static void main(String... args) {
		Desktop desktop = Desktop.getDesktop()
		
		def enLocale = new Locale('en','US')
		def cnLocale = new Locale('zh','CN')
		Boolean outputChanged = false
		
		File states = new File('./savedStates.ini')
		// savedStates.ini must exist, because reading its text throws otherwise and the window is
		// never built.
		ConfigObject IOConfig = new ConfigSlurper().parse(states.text)
		// A missing key in a ConfigObject yields an empty ConfigObject, which Groovy treats as
		// false, so English is the default.
		def locale = IOConfig.UIinCN ? cnLocale : enLocale
		// The bundle is loaded once, so a change of UI language only takes effect on the next
		// start.
		def rb = ResourceBundle.getBundle('UIBundle',locale)
		
		
		def swing = new SwingBuilder()
		
		// Convert relies on the order of this list: index 0 (GBK) goes with Chinese text and index
		// 2 (ISO8859_1) with English text.
		def encodingModel = new DefaultComboBoxModel('GBK', 'UTF8', 'ISO8859_1')
		
		def configModel = new DefaultListModel()
		// The match is case-sensitive and must cover the whole name, so only lower-case .ini files
		// are listed. The indices here line up with configModel and with the saved selectedConfig.
		def configFiles=new File('./config/').list([accept:{d,f->f ==~/.*\.ini/}]as FilenameFilter).toList().sort()
		// Strips the four-character extension, so "kindle.ini" is shown as "kindle".
		configFiles.each{ configModel << it[0..-5] }
		
		File selectedConfigFile = null
		ConfigObject paraConfig = null
		// loads the parameter file at the given index of configFiles
		Closure readConfig = { selectedIndex ->
			selectedConfigFile = new File('./config/'+configFiles[selectedIndex])
			paraConfig=new ConfigSlurper().parse(selectedConfigFile.text)
		}
		// selectedConfig must be a valid index into configFiles, or no parameters are loaded
		// before the widgets are built.
		readConfig(IOConfig.selectedConfig)
		
		
		def fontsModel = new DefaultListModel()
		// Indices match fontsModel, so the saved selectedFontIndex picks the font file passed to
		// Txt2Pdf.process.
		def fontFiles=new File('./TTFfonts/').list([accept:{d,f->f ==~/(.*\.ttf)|(.*\.TTF)/}]as FilenameFilter).toList().sort()
		fontFiles.each{ fontsModel << it[0..-5] }
		
		
		
		swing.build {
			
			lookAndFeel('system')
			// Only directories can be chosen, and the result is used as the PDF output folder.
			def outputDirectory = fileChooser(dialogTitle: 'Choose output Directory', fileSelectionMode: JFileChooser.DIRECTORIES_ONLY)
			
			// copies the current widget values into paraConfig
			Closure UI2para = {
				paraConfig.w=w.value
				paraConfig.h=h.value
				paraConfig.leading=leadingValue.value
				paraConfig.indent=indentValue.value
				paraConfig.selectedFontIndex=fontsList.selectedIndex
				paraConfig.marginT=mT.value
				paraConfig.marginL=mL.value
				paraConfig.marginR=mR.value
				paraConfig.marginB=mB.value
				paraConfig.fontsize=fsize.value
				paraConfig.justify=just.selected
			}
			
			// Title and author are blanked before saving so they are not carried into the next
			// session. System.exit then ends the JVM.
			frame(id:'appWindow', title: 'PDF4Eink', pack: true, show: true, defaultCloseOperation: WindowConstants.DISPOSE_ON_CLOSE, windowClosing:{ event ->
					IOConfig.pdfTitle = ''
					IOConfig.pdfAuthor = ''
					
					states.withWriter{ writer->
						IOConfig.writeTo(writer)
					}
					System.exit(0)
					}, layout: new MigLayout('wrap,flowy,inset 5 20 20 20', '[]40[]20[]15[fill]', '[]10[]10[]10[]10[]10[]10[]10[]30[]10[]10[]10[]10[]10[]20[]10[]20[]')) {
				
				toolBar(floatable:false, constraints:'spanx 20, align right'){
					buttonGroup(id:'lang')
					// These buttons only set the flag, which is persisted when the window closes.
					radioButton(text: 'English',buttonGroup: lang, selected: !IOConfig.UIinCN, actionPerformed:{
						IOConfig.UIinCN = false
					})	
					radioButton(text: 'Chinese   ', buttonGroup: lang, selected: IOConfig.UIinCN, actionPerformed:{
						IOConfig.UIinCN = true
					})
					button(actionPerformed:{desktop.open(new File('help/help.cn.html'))}, 'Help')	
				}
				separator(constraints:'spanx 20, grow')
				label(constraints:'split 2, flowx', rb.getString('drag'))
				// Indices are removed from highest to lowest. For a selection of [1,3], removing 1
				// first would shift the element at 3 down to 2.
				button(constraints:'gap push',actionPerformed:{	(inputs.getSelectedIndices() as List).reverse().each {index-> inputModel.removeElementAt index}	}, rb.getString('remove'))
				scrollPane(constraints:'hmin 140, spany 5,grow'){
					list(id:'inputs',  model: inputModel)
				}
				
				label(constraints:'split 2, flowx', rb.getString('config'))
				// Saves the current widget values over the file of the selected config.
				button(constraints:'gap push',actionPerformed:{UI2para()
					println paraConfig
					selectedConfigFile.withWriter{writer -> 
						paraConfig.writeTo(writer)}
					}, rb.getString('save'))
				scrollPane(constraints:'wmin 200,hmin 280,spany 6,grow,wrap'){
					// On every selection change the chosen file is reloaded and its values are
					// pushed into the widgets declared further down.
					list(id:'configs', selectionMode: ListSelectionModel.SINGLE_SELECTION, model: configModel, selectedIndex: IOConfig.selectedConfig, 
						valueChanged:{readConfig(configs.selectedIndex)
									IOConfig.selectedConfig = configs.selectedIndex
									w.value = paraConfig.w
									h.value = paraConfig.h
									leadingValue.value = paraConfig.leading
									indentValue.value = paraConfig.indent
									fontsList.selectedIndex = paraConfig.selectedFontIndex
									mT.value = paraConfig.marginT
									mL.value = paraConfig.marginL
									mR.value = paraConfig.marginR
									mB.value = paraConfig.marginB
									fsize.value = paraConfig.fontsize
									just.selected = paraConfig.justify
									})
				}
				
				
				label(constraints:'', rb.getString('textFormat'))
				buttonGroup(id: 'format')
				// Choosing English text also switches the encoding box to ISO8859_1.
				radioButton(text: rb.getString('en'), buttonGroup: format, selected: !IOConfig.TextinCN, actionPerformed:{
					encodings.selectedItem = encodingModel[2]
					IOConfig.TextinCN = false
				})
				// Choosing Chinese text switches the encoding to GBK.
				radioButton(text: rb.getString('cn'), buttonGroup: format, selected: IOConfig.TextinCN, actionPerformed:{
					encodings.selectedItem = encodingModel[0]
					IOConfig.TextinCN = true
				})
				comboBox(id:'encodings', model: encodingModel, selectedItem: IOConfig.Encoding, actionPerformed:{	IOConfig.Encoding = encodings.selectedItem	}, constraints:'')
				
				label(constraints:'skip 2, spanx 2', rb.getString('para'))
	
				label(constraints:'split 2, flowx', rb.getString('width'))
				label(constraints:'gapx push', rb.getString('height'))
				spinner(id:'w', value: paraConfig.w, constraints:'split 2, flowx,w 50')
				spinner(id:'h', value: paraConfig.h, constraints:'gap push,w 50')
	
				label(constraints:'split 2, flowx', rb.getString('leading'))
				label(constraints:'gapx push', rb.getString('indent'))
				spinner(id:'leadingValue', value: paraConfig.leading, constraints:'split 2, flowx')
				spinner(id:'indentValue', value: paraConfig.indent, constraints:'gapx push')
				
				label(constraints:'', rb.getString('fonts'))
				scrollPane(constraints:'wrap,grow'){
					list(id:'fontsList', selectionMode: ListSelectionModel.SINGLE_SELECTION, model: fontsModel, selectedIndex:paraConfig.selectedFontIndex)
					}
				
				label(constraints:'skip 2,gap push', rb.getString('title'))
				label(constraints:'gap push', rb.getString('author'))
				// A chosen directory sets outputChanged, so Convert writes there instead of beside
				// each input file.
				button(text:rb.getString('output'), constraints:'gap push',
					actionPerformed:{	if (outputDirectory.showOpenDialog(appWindow) == JFileChooser.APPROVE_OPTION) {	oPath.editable = true;	oPath.text = outputDirectory.selectedFile; outputChanged =  true}		})
				
				label(constraints:'skip 2, center', rb.getString('margin'))
				spinner(id:'mT', value: paraConfig.marginT, constraints:'center,w 40')
				spinner(id:'mL', value: paraConfig.marginL, constraints:'split 2, flowx, gapbefore 20,w 40')
				spinner(id:'mR', value: paraConfig.marginR, constraints:'gapafter 20,gap push,w 40')
				spinner(id:'mB', value: paraConfig.marginB, constraints:'center,w 40')
				
	
				label(constraints:'skip 1, split 3', rb.getString('fontsize'))
				spinner(id:'fsize', value: paraConfig.fontsize, constraints:'gapy 10')
				checkBox(id:'just', text: rb.getString('justify'), selected: paraConfig.justify, constraints:'gapy 10')
		
				
				// When the file name is used as the title, the title field is disabled and
				// cleared.
				checkBox(id:'fileTitle', text: rb.getString('filenameTitle'), selected: IOConfig.filenameAsTitle, constraints:'newline, skip 1', actionPerformed:{pTitle.editable = ! fileTitle.selected; pTitle.text='';IOConfig.filenameAsTitle = fileTitle.selected})
				textField(id:'pTitle', editable: !fileTitle.selected)
				textField(id:'pAuthor', constraints:'')
				textField(id:'oPath', text: rb.getString('default'),editable: false, constraints:'growy')

				button(text:rb.getString('convert'), constraints:'skip 6, spany 2,hmin pref*2', actionPerformed:{
					// With a single input, that input counts as selected even if the user did not
					// click it.
					if (inputModel.size == 1) { inputs.selectedIndex = 0}
					if (IOConfig.convertAll) {
						inputs.selectionModel.setSelectionInterval(0, inputModel.size - 1)}
					// With several inputs one typed title cannot fit all of them, so file names
					// become the titles.
					if (inputs.selectedIndices.size() > 1){fileTitle.selected = true; pTitle.editable = false}
						inputs.selectedValues.each { input ->
							IOConfig.pdfTitle = fileTitle.selected ? input.getName()[0..-5] : swing.pTitle.text
							IOConfig.pdfAuthor = swing.pAuthor.text
							String output = null
							if (outputChanged)
								{
									// Appends the system's separator only when one is missing, so
									// "out" and "out" plus a separator give the same result.
									String outDirectory = oPath.text.endsWith(File.separator) ? oPath.text : (oPath.text + File.separator)
									// Keeps the dot: "book.txt" becomes "book." and then
									// "book.pdf".
									output = outDirectory + input.name[0..-4] + 'pdf'
								}
							else
								{ output = input.path[0..-4] + 'pdf'
								}
							
							// Runs for each file so that paraConfig carries the current widget
							// values, including the font index used on the next line.
							UI2para()
							Txt2Pdf.process(input, output, fontFiles[paraConfig.selectedFontIndex], IOConfig, paraConfig)
							}
						})
	
				checkBox(id:'convertList', text:rb.getString('always'), selected: IOConfig.convertAll, constraints:'gapy 20', actionPerformed:{IOConfig.convertAll = convertList.selected})
			}
			// Makes the whole window accept drag-and-drop, handled by Drop.
			new DropTarget(swing.appWindow, new Drop())	
		}
		
	}
}
