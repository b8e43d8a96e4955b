// Stand-in for the Zapatec calendar, the third-party date chooser that DateTimeControl sets up beside
// each date field (Zapatec.Calendar.setup({ inputField, ifFormat, button, ... })). Only setup: its
// button opens a month of days below it, and the day chosen is written into the input field in the
// field's ifFormat (%d %e %m %b %B %y %Y %a %A %j, and the time of day 0:00 for %H %k %I %l %M %p).
var Zapatec = { Calendar: {} };

Zapatec.Calendar.setup = function(params)
{
    var field = document.getElementById(params.inputField);
    var button = document.getElementById(params.button);
    var chooser = null;
    button.onclick = function()
    {
        if (chooser == null)
        {
            chooser = document.createElement('div');
            chooser.className = 'zpCalendar';
            chooser.style.position = 'absolute';
            chooser.style.background = '#ffffff';
            chooser.style.border = '1px solid #000000';
            chooser.style.padding = '2px';
            document.body.appendChild(chooser);
            var rect = button.getBoundingClientRect();
            chooser.style.left = (rect.left + window.pageXOffset) + 'px';
            chooser.style.top = (rect.bottom + window.pageYOffset) + 'px';
            var today = new Date();
            Zapatec.Calendar.month(chooser, today.getFullYear(), today.getMonth(), function(day)
            {
                field.value = Zapatec.Calendar.format(day, params.ifFormat);
                chooser.parentNode.removeChild(chooser);
                chooser = null;
            });
        }
        else
        {
            chooser.parentNode.removeChild(chooser);
            chooser = null;
        }
        return false;
    };
};

Zapatec.Calendar.months = ['January', 'February', 'March', 'April', 'May', 'June', 'July', 'August',
    'September', 'October', 'November', 'December'];
Zapatec.Calendar.days = ['Sunday', 'Monday', 'Tuesday', 'Wednesday', 'Thursday', 'Friday', 'Saturday'];

// Draws the month into the chooser: a line to the months before and after, then its days by week.
Zapatec.Calendar.month = function(chooser, year, month, choose)
{
    var html = '<table cellspacing="0" cellpadding="2"><tr><td><a href="#" class="zpPrevious">&lt;</a></td>' +
        '<td colspan="5" align="center">' + Zapatec.Calendar.months[month] + ' ' + year + '</td>' +
        '<td align="right"><a href="#" class="zpNext">&gt;</a></td></tr><tr>';
    for (var d = 0; d < 7; d++)
        html += '<td>' + Zapatec.Calendar.days[d].substring(0, 2) + '</td>';
    html += '</tr><tr>';
    var first = new Date(year, month, 1).getDay();
    var last = new Date(year, month + 1, 0).getDate();
    for (var i = 0; i < first; i++)
        html += '<td></td>';
    for (var day = 1; day <= last; day++)
    {
        if ((first + day - 1) % 7 == 0 && day > 1)
            html += '</tr><tr>';
        html += '<td align="right"><a href="#" class="zpDay">' + day + '</a></td>';
    }
    chooser.innerHTML = html + '</tr></table>';
    var links = chooser.getElementsByTagName('a');
    for (var j = 0; j < links.length; j++)
    {
        links[j].onclick = function()
        {
            if (this.className == 'zpPrevious')
                Zapatec.Calendar.month(chooser, month == 0 ? year - 1 : year, (month + 11) % 12, choose);
            else if (this.className == 'zpNext')
                Zapatec.Calendar.month(chooser, month == 11 ? year + 1 : year, (month + 1) % 12, choose);
            else
                choose(new Date(year, month, parseInt(this.innerHTML, 10)));
            return false;
        };
    }
};

// The date written as the format says, e.g. %m/%d/%Y gives 03/07/2025.
Zapatec.Calendar.format = function(date, format)
{
    function two(n) { return (n < 10 ? '0' : '') + n; }
    var hours = date.getHours();
    var dayOfYear = Math.round((new Date(date.getFullYear(), date.getMonth(), date.getDate()) - new Date(date.getFullYear(), 0, 1)) / 86400000) + 1;
    var values = {
        d: two(date.getDate()), e: String(date.getDate()), m: two(date.getMonth() + 1),
        b: Zapatec.Calendar.months[date.getMonth()].substring(0, 3), B: Zapatec.Calendar.months[date.getMonth()],
        y: two(date.getFullYear() % 100), Y: String(date.getFullYear()),
        a: Zapatec.Calendar.days[date.getDay()].substring(0, 3), A: Zapatec.Calendar.days[date.getDay()],
        j: (dayOfYear < 100 ? '0' : '') + two(dayOfYear),
        H: two(hours), k: String(hours), I: two(hours % 12 || 12), l: String(hours % 12 || 12),
        M: two(date.getMinutes()), p: hours < 12 ? 'AM' : 'PM', '%': '%'
    };
    return format.replace(/%(.)/g, function(token, letter) { return values[letter] != null ? values[letter] : token; });
};
