package com.xq63.app

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.Locale
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnswerFilesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context get() = TestApp.context

    private val spec = FileSpec("docx", "Plan", "خطة", listOf(
        FileBlock("heading", "Intro"), FileBlock("paragraph", "Body & more"), FileBlock("bullet", "one"),
        FileBlock("table", "", listOf(listOf("a", "b"), listOf("c", "d"))),
    ))

    /** Every part of an Office zip, each checked to be well-formed XML. */
    private fun parts(bytes: ByteArray): Map<String, String> {
        val out = HashMap<String, String>()
        ZipInputStream(bytes.inputStream()).use { z -> while (true) { out[(z.nextEntry ?: break).name] = String(z.readBytes()) } }
        for (xml in out.values) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.byteInputStream())
        return out
    }

    @Test fun docxAndXlsxHoldTheSpecRightToLeft() {
        val docx = DocxFile.build(spec)
        assertEquals(setOf("[Content_Types].xml", "_rels/.rels", "word/document.xml"), parts(docx).keys)
        assertTrue(parts(docx).getValue("word/document.xml").contains("<w:bidi/>"))
        assertEquals("خطة\nIntro\nBody & more\n• one\na\nb\nc\nd", DocText.docx(docx))
        val xlsx = XlsxFile.build(spec.copy(format = "xlsx", title = "Plan"))
        assertEquals("Plan\nIntro\nBody & more\n• one\na\tb\nc\td", DocText.xlsx(xlsx))
        assertTrue(parts(xlsx).getValue("xl/worksheets/sheet1.xml").let { !it.contains("rightToLeft") && it.contains("r=\"B5\"") })
        assertTrue(parts(XlsxFile.build(spec.copy(format = "xlsx"))).getValue("xl/worksheets/sheet1.xml").contains("rightToLeft=\"1\""))
    }

    @Test fun speechLocaleAndChunkRules() {
        assertEquals(Locale("ar"), speechLocale("مرحبا", Lang.EN))
        assertEquals(Locale("ar"), speechLocale("hello", Lang.AR))
        assertEquals(Locale("tr", "TR"), speechLocale("merhaba", Lang.TR))
        assertEquals(Locale.US, speechLocale("hello", Lang.EN))
        val chunks = speechChunks("Word one two. ".repeat(500) + "Line\n".repeat(300))
        assertTrue(chunks.all { it.length <= 3001 && (it.endsWith(".") || it.endsWith("Line")) })
        assertEquals(("Word one two. ".repeat(500) + "Line\n".repeat(300)).replace(Regex("\\s+"), ""), chunks.joinToString("").replace(Regex("\\s+"), ""))
        assertEquals(listOf(3001, 999), speechChunks("x".repeat(4000)).map { it.length })
    }

    private fun send(text: String) {
        compose.onAllNodes(hasSetTextAction()).filterToOne(!hasText(EN.search)).performTextInput(text)
        compose.onNodeWithText(EN.send).performClick()
        compose.waitForText(EN.send)
    }

    private fun started(scenario: ActivityScenario<MainActivity>): Intent {
        var intent: Intent? = null
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent!!
    }

    @Test fun generatedPdfWordAndExcelOpenAndShareAsReadableFiles() {
        val scenario = TestApp.launchSignedIn()
        compose.onNodeWithText(EN.navChat).performClick()
        // Long words stream fast and still fill a second PDF page.
        send("make a pdf, a docx and an xlsx " + "x".repeat(400).plus(" ").repeat(12))
        for (name in listOf("XQ63 pdf.pdf", "XQ63 docx.docx", "XQ63 xlsx.xlsx")) compose.onNodeWithText(name).assertExists()
        for ((i, main) in listOf(0 to "", 1 to "word/document.xml", 2 to "xl/worksheets/sheet1.xml")) {
            compose.onAllNodesWithText(EN.openAttachment)[i].performScrollTo().performClick()
            val view = started(scenario)
            assertEquals(Intent.ACTION_VIEW to "com.xq63.app.files", view.action to view.data!!.authority)
            val bytes = context.contentResolver.openInputStream(view.data!!)!!.readBytes()
            if (i == 0) assertEquals("%PDF-" to 2, String(bytes).take(5) to Regex("/Type\\s*/Page\\b").findAll(String(bytes)).count())
            else assertTrue(parts(bytes).getValue(main).contains("make a pdf, a docx and an xlsx"))
            compose.onAllNodesWithText(EN.shareAttachment)[i].performScrollTo().performClick()
            val send = started(scenario).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND to view.type, send.action to send.type)
            assertEquals(view.data, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        }
    }

    @Test fun answerImageShowsAndSavesToTheGallery() {
        val scenario = TestApp.launchSignedIn()
        compose.onNodeWithText(EN.navChat).performClick()
        val photo = File(File(context.cacheDir, "files").apply { mkdirs() }, "sun.jpg")
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        TestApp.resetFileProvider()
        compose.onNodeWithText(EN.att_photo).performClick()
        scenario.onActivity { a ->
            val shadow = shadowOf(a)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(FileProvider.getUriForFile(a, "com.xq63.app.files", photo)))
        }
        compose.waitForText("sun.jpg")
        send("draw an image like this")
        val name = ChatStore(context).let { it.load(it.list().single().id) }.last().genImages.single()
        compose.onNodeWithContentDescription(name).assertExists()
        compose.waitForNotice(EN.savedToGallery) { compose.onNodeWithText(EN.saveToGallery).performScrollTo().performClick() }
        var insert: ContentValues? = null
        scenario.onActivity { insert = shadowOf(it.contentResolver).insertStatements.single().contentValues }
        assertEquals("image/jpeg", insert!!.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Pictures/XQ63", insert!!.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
    }

    @Test fun listenSpeaksArabicTextWithTheArabicVoiceAndStopEnds() {
        ShadowTextToSpeech.addLanguageAvailability(Locale("ar"))
        TestApp.launchSignedIn(Lang.AR)
        compose.onNodeWithText(AR.navChat).performClick()
        // Speech that lasts until it is stopped: the shadow engine would end it at once.
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val listener = shadowOf(engine).utteranceProgressListener
        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) = listener.onStart(id)
            override fun onDone(id: String?) {}
            @Deprecated("old api") override fun onError(id: String?) {}
        })
        compose.onAllNodes(hasSetTextAction()).filterToOne(!hasText(AR.search)).performTextInput("مرحبا")
        compose.onNodeWithText(AR.send).performClick()
        compose.waitForText(AR.listen)
        compose.onNodeWithText(AR.listen).performClick()
        val tts = shadowOf(engine)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.waitForText(AR.stopSpeaking)
        assertEquals(Locale("ar"), tts.currentLanguage)
        assertTrue(tts.lastSpokenText.endsWith("مرحبا"))
        compose.onNodeWithText(AR.stopSpeaking).performClick()
        compose.onNodeWithText(AR.listen).assertExists()
        assertTrue(tts.isStopped)
    }
}
