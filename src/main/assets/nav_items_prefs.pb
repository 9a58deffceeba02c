NºÛhttps://site.example/start
deStart
enStart(2	
fa-homeBstart