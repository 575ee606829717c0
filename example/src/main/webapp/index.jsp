<%@ taglib uri="http://cj.com/profile" prefix="p" %>
<html>
<body>
<p:recordTime label="section" log="profile.log">
<p>This section is timed.${Thread.sleep(Math.round(Math.random() * 100))}</p>
</p:recordTime>
<p>min <p:getMinTime label="section"/> ms,
max <p:getMaxTime label="section"/> ms,
average <p:getAvgTime label="section"/> ms</p>
</body>
</html>
