<%-- Adding with an entry template, under the page id the entry wizard gives its own help page for. --%>
<%@ include file="WcmEntryWizard.jsp" %>
