<%@ taglib uri="http://cj.com/profile" prefix="p" %>
<p:recordTime label="${param.label}" log='<%= request.getParameter("log") %>' cond="${param.cond != 'false'}">[body]<% Thread.sleep(Long.parseLong(request.getParameter("ms"))); %></p:recordTime>
