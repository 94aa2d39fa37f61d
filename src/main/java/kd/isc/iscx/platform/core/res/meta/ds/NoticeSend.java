/*
 * Renders each #{expr} part of the title and content templates with the script engine against the
 * given context, joins the two with a newline and logs the text, at warn level for a warning and
 * at info otherwise.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * A notice whose "title" and "content" templates hold #{expr} parts, evaluated against the
 * sender's context ($data, $flow, $stream); the text goes to the platform's log.
 */
public class NoticeSend extends Resource {

    public enum NoticeType {
        warning, message
    }

    /**
     * Non-greedy, so "#{a}-#{b}" yields two parts, a and b, rather than one.
     */
    private static final Pattern EXPR = Pattern.compile("#\\{(.+?)\\}");
    private static final Log logger = LogFactory.getLog(NoticeSend.class);

    private final String title;
    private final String content;

    public NoticeSend(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        this.title = D.s(details.get("title"));
        this.content = D.s(details.get("content"));
    }

    public void send(Map<String, Object> ctx, NoticeType type) {
        String text = render(title, ctx) + "\n" + render(content, ctx);
        // Any other type, null included, logs at info.
        if (type == NoticeType.warning) {
            logger.warn(text);
        } else {
            logger.info(text);
        }
    }

    private static String render(String template, Map<String, Object> ctx) {
        // A missing template renders as empty, so a notice with only content starts with a
        // newline.
        if (template == null) {
            return "";
        }
        Matcher m = EXPR.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Each expression is compiled on every render; quoteReplacement stops $ and \ in the
            // value from acting as group references, and a null result prints as "null".
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(Script.compile(m.group(1)).eval(ctx))));
        }
        return m.appendTail(sb).toString();
    }
}
