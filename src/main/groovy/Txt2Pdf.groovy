/*
 * Converts a plain-text file into a PDF sized for an e-reader screen. main reads the reader's page
 * settings and the I/O settings, then passes them to process. process builds the page and margins
 * from millimetres, chooses the font encoding, and writes one paragraph per input line. Lines
 * marked with <bm> become underlined headings with outline entries.
 */
import com.lowagie.text.Chunk
import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.Font
import com.lowagie.text.Paragraph
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.PdfDestination
import com.lowagie.text.pdf.PdfOutline
import com.lowagie.text.pdf.PdfWriter

/*
 * 将文本转化成PDF 
 */
 
class Txt2Pdf{
	static void main(String[] args)
	{
		//从config\sony505.ini中获取阅读器尺寸等参数
		def setting = new ConfigSlurper().parse(new File('./config/sony505.ini').toURL())
		
		//从savedStates.ini中获取文件输入输出等参数
		File states = new File('./savedStates.ini')
		ConfigObject IOConfig = new ConfigSlurper().parse(states.text)
		
		//测试中
		process(new File('f:\\c.txt'),'f:\\c.pdf','gkai00mp.ttf',IOConfig,setting)
		
	}
	
	static process(File input,String output,String fontFileName,ConfigObject IOConfig,ConfigObject para) {
		//------------------------------
		//   初始化Document且写发送器
		float wPoint = para.w*0.03937*72,hPoint = para.h*0.03937*72
		// Millimetres times 0.03937 gives inches, and times 72 gives points; e.g. 90 mm becomes
		// about 255.1 pt.
		Rectangle pageSize = new Rectangle(wPoint,hPoint) //电纸书大小
		Document document = new Document(pageSize,para.marginL*2.85,para.marginR*2.85,para.marginT*2.85,para.marginB*2.85) 
		//电纸书页边距，单位毫米，换算为point（1毫米约2.85point）

		Font fontUsed = null
		// IDENTITY_H encodes Unicode glyphs so Chinese text renders; otherwise the font is limited
		// to single-byte Latin-1.
		if (IOConfig.TextinCN) {
			BaseFont bf = BaseFont.createFont('./TTFfonts/' +fontFileName, 
				BaseFont.IDENTITY_H, BaseFont.EMBEDDED)
			fontUsed = new Font(bf, para.fontsize)
		} else {
			BaseFont bf = BaseFont.createFont('./TTFfonts/' +fontFileName, 
	         'ISO-8859-1', BaseFont.EMBEDDED)
			fontUsed = new Font(bf, para.fontsize)
		}
		
		def lines = input.readLines(IOConfig.Encoding)
		
		//----------------------------------
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(output))
		// Opens the PDF with the bookmark panel visible.
		writer.setViewerPreferences(PdfWriter.PageModeUseOutlines)
		document.open() //创建文档
		
		//写PDF标题和作者
		if (IOConfig.pdfTitle != '') document.addTitle(IOConfig.pdfTitle)
		if (IOConfig.pdfAuthor != '') document.addAuthor(IOConfig.pdfAuthor)
		//-----------------------------------

		PdfOutline root = writer.getDirectContent().getRootOutline() 
		for (def line in lines) { 
			// Strips only leading ASCII and full-width spaces; inner spacing is kept.
			line = line - ~'^[ \u3000]+' //删除每行开头的空格和全角空格
				
			// The marker may appear anywhere in the line; the subtraction removes only its first
			// occurrence.
			if (line =~ '<bm>') {		//<bm>行为用于pdf书签跳转，但是需添加pdf阅读器才可以跳转
				line = line - '<bm>'
				//sign the chapter -- for linking the contents in pdf
				PdfDestination destination = new PdfDestination(PdfDestination.FITH)
				// Each marked line becomes a top-level bookmark under the root outline.
				new PdfOutline(root, destination, line)
		
				Chunk c = new Chunk(line, fontUsed)
				c.setUnderline(0.4f,-2f)
				Paragraph p = new Paragraph(c) 
				// Headings keep the paragraph's own leading instead of para.leading.
				p.setLeading(p.leading) 
				p.setAlignment(Element.ALIGN_LEFT) 
				document.add(p) 
			} else {
				Paragraph p = new Paragraph(line,fontUsed) 
				p.setLeading(para.leading) 
				p.setFirstLineIndent(para.indent)
				if (para.justify) p.setAlignment(Element.ALIGN_JUSTIFIED) 
				document.add(p) 
			}
		} 
		// Closing finishes the document, which writes the remaining output.
		document.close() //关闭文档
	}
}
