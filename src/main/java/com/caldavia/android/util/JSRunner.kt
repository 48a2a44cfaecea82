/*
 * Produces JavaScript source strings for a web view. One is a fixed script that re-runs the page
 * body's scripts, another appends a CSS class to the body, and the last replaces the body's HTML.
 */
package com.caldavia.android.util

object JSRunner {
    /**
     * Each body script with a src is re-added as a new tag in head so it is fetched again, and
     * inline scripts are eval'd in order. A load event is dispatched after that.
     */
    const val jsRunnerBodyUnsafe =
        "var scripts = Array.prototype.slice.call(document.body.getElementsByTagName(\"script\"));\n" +
        "    for (var i = 0; i < scripts.length; i++) {\n" +
        "        if (scripts[i].src != \"\") {\n" +
        "            var tag = document.createElement(\"script\");\n" +
        "            tag.src = scripts[i].src;\n" +
        "            document.getElementsByTagName(\"head\")[0].appendChild(tag);\n" +
        "        }\n" +
        "        else {\n" +
        "            eval(scripts[i].innerHTML);\n" +
        "        }\n" +
        "    }\n" +
        " dispatchEvent(new Event('load'));"

    private const val cssBodyClassName = "document.body.className"
    private const val documentBodyHtml = "document.body.outerHTML"
    private fun inQuotes(s: String) = "\"$s\""

    /**
     * For "dark" this yields document.body.className = document.body.className + " " + "dark";
     * cssClass must not contain a double quote.
     */
    fun getJSToAppendCSSClass(cssClass: String): String {
        return cssBodyClassName + " = " + cssBodyClassName + " + " + inQuotes(" ") + " + " + inQuotes(cssClass)
    }

    /**
     * Returned as a LazyStringBuilder so callers can add more before building the string; html
     * goes through QUtil.formatJsString first.
     */
    fun getJSToUpdateHtmlBody(html: String?): LazyStringBuilder {
        val lsb = LazyStringBuilder()
        lsb.append(documentBodyHtml)
        lsb.append(" = ")
        lsb.append(QUtil.formatJsString(html))
        return lsb
    }
}
