/*
 * Extracts the `val` attribute of elements named by language codes, such as `<ENG val="..."/>`, in
 * two passes paired by order. A SAX parse of the body, wrapped in a synthetic root, collects
 * decoded values for every element whose name maps to a language. A regex over the raw text, with
 * comments masked, finds the same elements to get the raw attribute positions. The counts must
 * agree and there must be at least two. Each unit takes the parser-decoded value and the regex
 * span.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;
import com.pelririo.nelkano.translation.language.LanguageHints;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Explicit {@code <TAG val="..."/>} language-attribute XML resources. */
public final class LocalizedXmlTextFormat implements TextFormat {
    /**
     * Matches only self-closing elements with a single- or double-quoted `val`. Group 2 or group 3
     * holds the raw value, and group 1 holds the tag.
     */
    private static final Pattern VALUE = Pattern.compile(
            "<(ENG|GER|FRE|FRA|SPA|ITA|JPN|JAP|DUT|POR|EN|DE|FR|ES|IT|JA|NL|PT)\\s+val\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')\\s*/>");
    @Override public String id() { return "language-attribute-xml-v1"; }
    @Override public boolean recognizes(String name, byte[] data) {
        return name.toLowerCase(Locale.ROOT).endsWith(".xml") && data.length > 10 && data.length <= 4 * 1024 * 1024;
    }
    @Override public Document read(byte[] data) throws IOException {
        EncodedSourceText source = new EncodedSourceText(data);
        char[] masked = source.text.toCharArray();
        // Comments are overwritten with spaces of equal length, so indices in `masked` still line
        // up with `source.text` and commented-out elements never match.
        Matcher comment = Pattern.compile("<!--.*?-->", Pattern.DOTALL).matcher(source.text);
        while (comment.find()) Arrays.fill(masked, comment.start(), comment.end(), ' ');
        // Any remaining `<!` outside comments, such as a DOCTYPE or CDATA, is rejected, which also
        // keeps entity declarations out of the parse.
        if (new String(masked).contains("<!")) throw new IOException("Unsupported XML declaration/CDATA");
        // A leading XML declaration (and BOM) is removed, because wrapping the body in a root
        // element would otherwise place it mid-document, where it is not allowed.
        String body = source.text.replaceFirst("^\\ufeff?\\s*<\\?xml[^?]*\\?>", "").replaceFirst("^\\ufeff", "");
        if (body.contains("<?")) throw new IOException("Unsupported XML processing instruction");
        List<String> tagged = new ArrayList<>();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            // Any external entity lookup aborts the parse.
            reader.setEntityResolver((publicId, systemId) -> {
                throw new SAXException("External entities forbidden");
            });
            reader.setContentHandler(new DefaultHandler() {
                private int depth;
                @Override public void startElement(String namespace, String local, String raw, Attributes attrs) throws SAXException {
                    // The depth rises on each start tag and falls on each end tag. The synthetic
                    // root counts as level 1.
                    if (++depth > 128) throw new SAXException("XML depth limit");
                    // `language` returns "und" for element names that are not language codes, and
                    // those elements are ignored.
                    String language = language(raw), value = attrs.getValue("val");
                    if (!language.equals("und") && value != null) {
                        if (tagged.size() >= 20_000) throw new SAXException("XML entry limit");
                        tagged.add(value);
                    }
                }
                @Override public void endElement(String namespace, String local, String raw) { --depth; }
            });
            reader.setErrorHandler(new DefaultHandler() {
                // Recoverable errors are rethrown as well, so any parser complaint ends up as the
                // IOException below.
                @Override public void error(SAXParseException cause) throws SAXException { throw cause; }
                @Override public void fatalError(SAXParseException cause) throws SAXException { throw cause; }
            });
            // The wrapper root lets the resource have several top-level elements.
            reader.parse(new InputSource(new StringReader("<nelkano-root>" + body + "</nelkano-root>")));
        } catch (ParserConfigurationException | SAXException parseFailure) {
            throw new IOException("Unsupported localization XML", parseFailure);
        }
        List<TextUnit> units = new ArrayList<>();
        Matcher matcher = VALUE.matcher(new String(masked)); int index = 0;
        while (matcher.find()) {
            // A language element the regex misses but the parser sees, such as `<ENG
            // val="x"></ENG>`, shows up as a count difference and fails the shape check after the
            // loop.
            if (index >= tagged.size()) throw new IOException("XML span mismatch");
            int group = matcher.group(2) != null ? 2 : 3;
            String value = tagged.get(index);
            if (value.length() > 8000) throw new IOException("XML value limit");
            int[] span = source.span(matcher.start(group), matcher.end(group));
            // Empty values produce no unit but still advance `index`, so ids keep their document
            // position.
            if (!value.isEmpty()) units.add(new TextUnit("value:" + index, value, source.encoding,
                    "Explicit localized XML attribute; escaping/reinsertion unsupported", span[0], span[1],
                    TextUnit.Kind.DIALOGUE, language(matcher.group(1))));
            ++index;
        }
        if (index != tagged.size() || index < 2) throw new IOException("Unsupported localization XML shape");
        return StructuredTextSupport.document(data, units);
    }
    private static String language(String tag) {
        // `JAP` is mapped directly to "ja", and all other tags go through `LanguageHints`.
        return tag.equals("JAP") ? "ja" : LanguageHints.fromPath(tag);
    }
    @Override public boolean hasDefinitiveSignature() { return false; }
}
