<html><head><meta charset="utf-8"><title>查询</title></head><body><h1>查询</h1></body></html>
