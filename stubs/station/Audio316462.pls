[playlist]
File1=http://localhost:8000/one.mp3
Title1=Dusk
File2=http://localhost:8000/three.mp3
Title2=Twilight
NumberOfEntries=2
Version=2
