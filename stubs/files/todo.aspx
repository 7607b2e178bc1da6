<html><head><meta charset="utf-8"><title>待办公文</title></head><body><h1>待办公文</h1></body></html>
