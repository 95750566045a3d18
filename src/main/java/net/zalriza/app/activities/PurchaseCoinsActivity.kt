package net.zalriza.app.activities

import androidx.appcompat.app.AppCompatActivity

class PurchaseCoinsActivity : AppCompatActivity()
