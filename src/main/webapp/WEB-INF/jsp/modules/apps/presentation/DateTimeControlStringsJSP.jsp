<%-- The strings of the date and time control (DateTimeHeader), written into the page head. The
     pages here show no date and time control, so there are none. --%>
