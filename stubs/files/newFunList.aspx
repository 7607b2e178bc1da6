<html><head><meta charset="utf-8"><title>新功能介绍</title></head><body><h1>新功能介绍</h1></body></html>
