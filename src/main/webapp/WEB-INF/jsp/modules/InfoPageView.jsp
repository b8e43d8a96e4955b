<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.presentation.util.InfoPageViewDefinition,
            com.fentanix.wcm.apps.server.ui.info.InfoPageView" %>
<%-- A view tab of the information page (InfoPageViews.xml): the view's page in a frame. --%>
<%
    InfoPageView view = (InfoPageView) request.getAttribute("currentModule");
    InfoPageViewDefinition definition = view.getViewDefinition();
%>
<iframe src="<%= view.generateURL() %>" height="<%= definition.getIframeHeight() %>"
    width="<%= definition.getIframeWidth() == null ? "100%" : definition.getIframeWidth() %>"
    scrolling="<%= definition.getIFrameScrolling() == null ? "auto" : definition.getIFrameScrolling() %>"
    frameborder="<%= definition.getIFrameBorder() == null ? "0" : definition.getIFrameBorder() %>"></iframe>
