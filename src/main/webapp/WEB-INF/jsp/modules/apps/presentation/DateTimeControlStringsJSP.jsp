<%-- The script of the date and time control (DateTimeHeader), written into the page head: the calendar
     that each date field's button opens (Zapatec.Calendar.setup), served beside the web application
     at /zpcalendar (the stand-in stubs/src/main/webapps/zpcalendar). --%>
<script type="text/javascript" src="/zpcalendar/calendar.js"></script>
