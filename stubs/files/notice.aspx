<html><head><meta charset="utf-8"><title>通知公告</title></head><body><h1>通知公告</h1></body></html>
