package magic;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.xml.sax.XMLReader;

/**
 * Html tag handler that colours the links of a sign-in page's terms text ("a" tags).
 */
public class LinkColorTagHandler implements Html.TagHandler {

    private int linkColor;
    private int start;

    public LinkColorTagHandler(Context context) {
    }

    public void setLinkColor(int color) {
        linkColor = color;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (!"a".equalsIgnoreCase(tag) && !"link".equalsIgnoreCase(tag)) {
            return;
        }
        if (opening) {
            start = output.length();
        } else if (output.length() > start) {
            output.setSpan(new ForegroundColorSpan(linkColor), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
