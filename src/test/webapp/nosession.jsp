<%@ page session="false" %>
<%@ taglib uri="http://cj.com/profile" prefix="p" %>
<p:recordTime label="${param.label}" log='<%= request.getParameter("log") %>'>[body]</p:recordTime>
avg=<p:getAvgTime label="${param.label}" scope="${empty param.scope ? 'application' : param.scope}"/>
