package com.fenmevio.flexnet.web;

/**
 * This class contains scripts that are to
 * be executed inside the webview.
 */

public final class Scripts {

    ///<summary>Adjust the links to make sure that target and title attributes are passed on to the urls</summary>
    public static final String ADJUST_LINKS;

    ///<summary>Remove invalid quickcommands from the list</summary>
    public static final String REMOVE_INVALID_QUICKCOMMANDS;

    ///<summary>Scroll the focused input field into view when the window is resized, e.g. when the keyboard is shown</summary>
    public static final String SCROLL_WHEN_KEYBOARD_SHOWN;

    /// <summary>Focus the first input field of an operation.</summary>
    protected static final String FOCUS_FIRST_FIELD;

    ///<summary>Determine if the first field should be focused and report the result to the host interpreter</summary>
    protected static final String DETERMINE_IF_SHOULD_FOCUS_FIRST_FIELD;

    static {
        StringBuilder adjustLinksBuilder = new StringBuilder();
        // The "javascript:" prefix lets the string be loaded as a URL in the webview.
        adjustLinksBuilder.append("javascript: ");

        adjustLinksBuilder.append("var updateQueryStringParameter = function(uri, key, value) {");
        // Example: ("a.html?x=1", "target", "_blank") gives "a.html?x=1&target=_blank". An
        // existing target value is replaced in place, so repeated runs never add a duplicate
        // parameter.
        adjustLinksBuilder.append(" var re = new RegExp('([?|&])' + key + '=.*?(&|$)', 'i'),");
        adjustLinksBuilder.append(" separator = uri.indexOf('?') !== -1 ? '&' : '?';");
        adjustLinksBuilder.append(" if (uri.match(re)) {");
        adjustLinksBuilder.append(" return uri.replace(re, '$1' + key + '=' + value + '$2');");
        adjustLinksBuilder.append(" } else {");
        adjustLinksBuilder.append(" return uri + separator + key + '=' + value;");
        adjustLinksBuilder.append(" }");
        adjustLinksBuilder.append(" },");

        adjustLinksBuilder.append(" rewriteTargetBlankAttributeToUrl = function() {");
        adjustLinksBuilder.append(" $(\"a[target='_blank']\").each(");
        adjustLinksBuilder.append(" function(index, element) {");
        adjustLinksBuilder.append(" $(element).attr('href', updateQueryStringParameter($(element).attr('href'), 'target', '_blank'));");
        adjustLinksBuilder.append(" var titleAttribute = $(element).attr('title');");
        adjustLinksBuilder.append(" if (titleAttribute) {");
        adjustLinksBuilder.append(" $(element).attr('href', updateQueryStringParameter($(element).attr('href'), 'title', encodeURIComponent(titleAttribute)));");
        adjustLinksBuilder.append(" $(element).attr('href', $(element).attr('href'));");
        adjustLinksBuilder.append(" }");
        adjustLinksBuilder.append(" }");
        adjustLinksBuilder.append(" );");
        adjustLinksBuilder.append(" };");
        adjustLinksBuilder.append(" rewriteTargetBlankAttributeToUrl();");
        // This runs every second so that links added after page load are rewritten too. It relies
        // on updateQueryStringParameter replacing existing values.
        adjustLinksBuilder.append("setInterval(rewriteTargetBlankAttributeToUrl, 1000);");

        ADJUST_LINKS = adjustLinksBuilder.toString();

        // This walks backwards so that splice does not shift entries not yet visited. The same
        // index is removed from both arrays so they stay aligned. Any falsy key code is dropped.
        REMOVE_INVALID_QUICKCOMMANDS = "javascript:for(var idx = Portal_QuickCommandKeyCodes.length-1 ; idx >=0 ;--idx){if (!Portal_QuickCommandKeyCodes[idx]){Portal_QuickCommandKeyCodes.splice(idx,1);Portal_QuickCommandControls.splice(idx,1);}}";

        // The zero timeout defers scrolling until the resize handling has finished.
        SCROLL_WHEN_KEYBOARD_SHOWN = "javascript:window.addEventListener('resize', function(){if(document.activeElement.tagName=='INPUT'){window.setTimeout(function(){document.activeElement.scrollIntoViewIfNeeded();},0);}})";

        // FocusFirstInput is preferred, with FocusNextInput(null) as the fallback. If neither is
        // defined, nothing happens.
        FOCUS_FIRST_FIELD = "javascript: if(typeof(Interpreter_FocusFirstInput) !== 'undefined') { Interpreter_FocusFirstInput(); } else if(typeof(Interpreter_FocusNextInput) !== 'undefined') { Interpreter_FocusNextInput(null); }";

        // This reports true when either function exists. The host's finish() is called even if
        // the check throws.
        DETERMINE_IF_SHOULD_FOCUS_FIRST_FIELD = "javascript:try {" +
                "if(typeof(Interpreter_FocusFirstInput) !== 'undefined' || typeof(Interpreter_FocusNextInput) !== 'undefined') { window.HostInterpreter.setShouldFocusFirstField(true); } " +
                "else { window.HostInterpreter.setShouldFocusFirstField(false); } " +
                "} catch(e) {}" +
                "finally {" +
                "window.HostInterpreter.finish();}";
    }
}
