<%@ taglib uri="http://cj.com/profile" prefix="p" %>
<% String scope = request.getParameter("scope") == null ? "application" : request.getParameter("scope"); %>
<p:getAvgTime label="${param.label}" scope="<%= scope %>" id="avg"/>
min=<p:getMinTime label="${param.label}" scope="<%= scope %>"/>
max=<p:getMaxTime label="${param.label}" scope="<%= scope %>"/>
avg=<p:getAvgTime label="${param.label}" scope="<%= scope %>"/>
stored=<%= pageContext.getAttribute("avg").getClass().getSimpleName() %>:${avg}
