package com.prilevik.tobservice.interfaces;

interface IToBService {
}
